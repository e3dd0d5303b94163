package app.core;

/**
 * Request that passes the item and options to the connected service, reporting
 * the outcome through a status callback.
 */
final class RegisterRequestTask extends BaseRequest {

    private final DriveItem request;
    private final EventDispatcher2 options;

    RegisterRequestTask(ClientHolder connectionResult, ApiClient ApiClient, DriveItem request, EventDispatcher2 options) {
        super(ApiClient);
        this.request = request;
        this.options = options;
    }

    @Override
    public void execute(Api.Client connector) {
        ((DriveServiceApi) ((ClientHolder) connector).getService()).register(request, options, null, new StatusCallback(this));
    }
}
