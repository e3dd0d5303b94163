package app.core;

import java.util.List;
import java.util.Locale;

/**
 * Presenter of the upgrade screen (UpgradeActivity): lists the products that the server offers.
 * A product's button opens its link; nothing is bought inside the app, so the licence stays as it
 * is.
 */
public final class UpgradePresenter extends EditorPage {
    public final AppContext context;
    final HomeNavigator navigator;
    final Callbacks view;
    /** Language of the product texts, for example "en-US"; "en" alone when there is no country. */
    public final String locale;
    public List<ApiResult.Product> products;
    public boolean loading;
    public String message;
    private CancelHandle2 request;

    public UpgradePresenter(final AppContext context, final HomeNavigator navigator, final Callbacks view) {
        this.context = context;
        this.navigator = navigator;
        this.view = view;
        final String language = Locale.getDefault().getLanguage();
        this.locale = Locale.getDefault().getCountry().isEmpty() ? language : (language + "-" + Locale.getDefault().getCountry());
    }

    @Override
    public final void resume() {
        load();
    }

    @Override
    public final void pause() {
        if (this.request != null) {
            this.request.cancel();
        }
        this.loading = false;
    }

    private void load() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.view.updateView();
        this.request = this.context.getDataRegistry().loadProducts(false, this.navigator.isActive()).subscribe(new Task.ResultCallback() {
            @Override
            public final void onResult(final Object result, final Exception ex) {
                UpgradePresenter.this.loading = false;
                if (ex != null) {
                    UpgradePresenter.this.message = UpgradePresenter.this.context.getLocaleFormatter().describeThrowable(ex, null);
                } else {
                    UpgradePresenter.this.message = null;
                    UpgradePresenter.this.products = ((ApiResult.ProductsResponse) result).products;
                }
                UpgradePresenter.this.view.updateView();
            }
        });
    }

    /**
     * A text of a product in the screen's language, by its id ("product_title",
     * "product_description" or "product_button"); "" when the product has none.
     */
    public final String getText(final ApiResult.Product product, final String id) {
        return QuadTreeNode.findTitle(id, this.locale, product.localizedStrings);
    }

    public interface Callbacks {
        void updateView();
    }

    /**
     * The button of one product: opens the product's link.
     */
    public static final class ProductClick extends Action2 {
        private final UpgradePresenter screen;
        private final ApiResult.Product product;

        public ProductClick(final UpgradePresenter screen, final ApiResult.Product product) {
            this.screen = screen;
            this.product = product;
        }

        @Override
        public final boolean isEnabled() {
            return this.product.buttonUrl != null && !this.product.buttonUrl.isEmpty();
        }

        @Override
        public final void execute(final Object o) {
            this.screen.navigator.openUrl(this.product.buttonUrl);
        }
    }
}
