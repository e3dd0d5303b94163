package app.core;

public final class Environment2$3 extends CheckableItem2 {
    private Environment2 owner;

    public Environment2$3(Environment2 environment2) {
        super();
        owner = environment2;
    }

    @Override
    public final boolean isEnabled() {
        boolean enabled;
        // Enabled only while access$3300 is false and access$3700 is null or ready; a null
        // access$3700 does not block.
        if(!Environment2.access$3300(owner) && (Environment2.access$3700(owner) == null || Environment2.access$3700(owner).isReady())) {
            enabled = true;
        }
        else {
            enabled = false;
        }

        return enabled;
    }

    @Override
    public final void execute(Object parameter) {
        SessionModel session = SessionPresenter.buildSessionBundle(Environment2.access$3900(owner), Environment2.access$3900(owner).getConfig().root.network.profile.name);
        Environment2.access$3000(owner).startSession(session);
    }
}
