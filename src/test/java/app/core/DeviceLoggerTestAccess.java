package app.core;
final class DeviceLoggerTestAccess {
    static final class Recording implements SelectionListener {
        final java.util.List<RecordBuffer> records = java.util.Collections.synchronizedList(new java.util.ArrayList<RecordBuffer>());
        public void onSelectionChanged(int type, java.util.Set<Integer> ids) {}
        public void onResult(RecordBuffer record) { records.add(record); }
        public void onFailure(MessageEvent event) {}
    }
    static Recording record() {
        AppContext app = AppSingleton.getInstance();
        Recording recording = new Recording();
        app.connectionManager.createConnections(ExpertCommandBuilder.create(app, false), recording, null, false);
        BaseConnection first = app.connectionManager.connections.get(0);
        app.connectionManager.setActivePid(first.builder.commands.get(0).info.id);
        app.connectionManager.connect();
        return recording;
    }
}
