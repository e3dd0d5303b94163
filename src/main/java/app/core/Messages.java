package app.core;

/**
 * Presenter of the password reset screen (AuthResetActivity). It takes an e-mail address, asks
 * the server to reset that account's password and hands the server's answer back to the login
 * screen, which opened it for request code 2.
 */
public final class Messages extends EditorPage {
    public final AppContext context;
    final HomeNavigator navigator;
    final Callbacks view;
    String email;
    public String message;
    public boolean inProgress;
    private CancelHandle2 pendingRequest;

    public Messages(final AppContext context, final HomeNavigator navigator, final Callbacks view) {
        this.context = context;
        this.navigator = navigator;
        this.view = view;
    }

    /**
     * The arguments that open the reset screen for an e-mail address.
     */
    public static KeyValueStore forgotPassword(final AppContext context, final String email) {
        final KeyValueStore args = context.createEmptyBundleHolder();
        args.putString("resetEmail", email);
        return args;
    }

    /**
     * The server's answer that the reset screen handed back with its result.
     */
    public static String fromResult(final KeyValueStore result) {
        return result.getString("resetMessage");
    }

    /**
     * The e-mail address comes from the saved state, else from the arguments, else from the
     * account.
     */
    @Override
    public final boolean restoreState(final KeyValueStore args, final KeyValueStore savedState) {
        if (savedState != null) {
            this.email = savedState.getString("resetEmail");
            this.message = savedState.getString("stateMessage");
        } else if (args != null && args.containsKey("resetEmail")) {
            this.email = args.getString("resetEmail");
        } else {
            this.email = this.context.getAccountSettings().email;
        }
        return true;
    }

    /** Shows the state: the reset button is enabled only for an address. */
    @Override
    public final void resume() {
        this.view.updateView(false);
    }

    @Override
    public final void pause() {
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
        }
    }

    @Override
    public final KeyValueStore saveState() {
        final KeyValueStore state = this.context.createEmptyBundleHolder();
        state.putString("resetEmail", this.email);
        state.putString("stateMessage", this.message);
        return state;
    }

    /**
     * On success the screen closes with the server's message as its result; otherwise the message
     * shows here and the address can be changed.
     */
    final void reset() {
        this.inProgress = true;
        this.message = null;
        this.view.updateView(true);
        this.pendingRequest = this.context.getDataRegistry().resetPassword(this.email).subscribe(new Task.ResultCallback() {
            @Override
            public final void onResult(final Object result, final Exception ex) {
                final ApiResult.StatusResponse value = (ApiResult.StatusResponse) result;
                if (ex != null) {
                    Messages.this.message = Messages.this.context.getLocaleFormatter().describeThrowable(ex, null);
                    Messages.this.inProgress = false;
                } else if (value != null) {
                    final String notice = ActivityIntents.getStatusMessage(Messages.this.context, value.messageId, value.message);
                    if (value.success) {
                        final KeyValueStore answer = Messages.this.context.createEmptyBundleHolder();
                        answer.putString("resetMessage", notice);
                        Messages.this.navigator.save(answer);
                        Messages.this.navigator.close();
                    } else {
                        Messages.this.message = notice;
                        Messages.this.inProgress = false;
                    }
                } else {
                    Messages.this.inProgress = false;
                }
                Messages.this.view.updateView(false);
            }
        });
    }

    public interface Callbacks {
        void updateView(boolean forces);
    }

    /**
     * The reset button: it asks for a reset of a non-empty address, and not while one is running.
     */
    public static final class ResetAction extends Action2 {
        private final Messages screen;

        public ResetAction(final Messages screen) {
            this.screen = screen;
        }

        @Override
        public final void execute(final Object o) {
            this.screen.reset();
        }

        @Override
        public final boolean isEnabled() {
            return !this.screen.inProgress && this.screen.email != null && !this.screen.email.isEmpty();
        }
    }

    public static final class EmailField extends TextField {
        private final Messages screen;

        public EmailField(final Messages screen) {
            this.screen = screen;
        }

        @Override
        public final String getText() {
            return this.screen.email;
        }

        @Override
        public final void setText(final String email) {
            this.screen.email = email;
            this.screen.view.updateView(false);
        }

        @Override
        public final InputType getInputType() {
            return InputType.Email;
        }
    }
}
