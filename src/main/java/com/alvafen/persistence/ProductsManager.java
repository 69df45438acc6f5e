/*
 * Keeps Products cached in memory and falls back to the stored copy, or to an empty Products, when
 * the cache is empty. updateProductsFromServer fetches products over REST only when no update is
 * recorded or DateUtils reports a minute elapsed. It links firmwares to their products, saves the
 * result, updates the session user's credentials when the response carries any, refreshes the
 * session's item products and schedules a firmware check.
 */
package com.alvafen.persistence;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Product;
import com.alvafen.domain.User;
import com.alvafen.rest.LoggingInterceptor;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.Products;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * This class updates the {@link Products} list from the server. If the
 * products are not in memory they are loaded from the persisted copy.
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class ProductsManager extends Manager<Products> {
	/**
	 * REST client used for fetching products; its RestTemplate interceptors are replaced on each
	 * update.
	 */
	@RestService
	public RestAPI myRestClient;
	@Bean
	protected MyAuthInterceptor authInterceptor;
	@Bean
	protected LoggingInterceptor loggingInterceptor;
	@Bean
	protected AviOnSession aviOnSession;
    @Bean
    protected FirmwareManager firmwareManager;

	/**
	 * In-memory cache; it stays null until it is set or loaded.
	 */
	protected Products products;
	/**
	 * Static, so the throttle is shared by every instance; reset() clears it, and the next update
	 * call then goes to the server.
	 */
	private static Date lastUpdate;
	private static String TAG = "ProductsManager";

	public ProductsManager() {
		super(Products.class);

	}
	public static void reset(){
		lastUpdate = null;
	}

	/**
	 * Replaces the cache even with null, which makes the next getProducts reload from storage;
	 * only non-null products are persisted, and errors are logged, not thrown.
	 */
	public void saveProducts(Products newProducts) {
		try {
			this.products = newProducts;
			if (products != null) {
				save(this.products);
			}
		} catch (Exception e) {
			AviOnLogger.i(TAG, "Error saving products");
			e.printStackTrace();
		}
	}

	/**
	 * getProducts never returns null, so the lookup always runs, on an empty list at worst.
	 */
	public Optional<Product> find(int vendor, int hardwareType){
        Products productList = getProducts();
        Optional<Product>  foundProduct = productList.find(vendor, hardwareType);

        return foundProduct;
    }

	/**
	 * Matches on the vendor and productID taken from the item's hardware descriptor.
	 */
	public Optional<Product> find(final HardwareDescriptorable item) {
        Products productList = getProducts();
        HardwareDescriptor descriptor = item.getHardwareDescriptor();

        Optional<Product>  foundProduct = productList.find(descriptor.getVendor(), descriptor.getProductID());

        return foundProduct;
     }

	/**
	 * The return sits in finally, so any exception from load is swallowed, and a null result is
	 * replaced by a new empty Products.
	 */
	public Products getProducts() {
		try {
			if (products == null) {
				AviOnLogger.i(TAG, "products where null");
				products = load();
			}

		} catch (Exception e) {
			AviOnLogger.i(TAG, "Error getting products");

		} finally {
			if (products == null) {
				products = new Products();
			}
			return products;
		}

	}


	/**
	 * Returns true both after a fetch and when the call is skipped by the throttle; it returns
	 * false only when an exception is thrown.
	 */
	public boolean updateProductsFromServer() {
		try {
			if (lastUpdate == null || DateUtils.get().isTimeElapsedMinutes(lastUpdate, 1)) {
				RestTemplate template = myRestClient.getRestTemplate();
				List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
				interceptors.add(authInterceptor);
				template.setInterceptors(interceptors);
				final Products products = myRestClient.getAllProducts();

                // Firmware back-links to their product are set before saving.
                for (Product product : products.getProductList()) {
                    for(Firmware firmware : product.getFirmwares()) {
                        firmware.setProduct(product);
                    }
                }

				saveProducts(products);
				// lastUpdate is set only after a successful save, so a failed fetch lets the next
				// call try again at once.
				lastUpdate = new Date();

                // Credentials in the response update the session user, who is then set as current
                // user and saved.
                if(products.getCredentials() != null) {
                    User user = aviOnSession.getUser();
                    user.updateCredentials(products.getCredentials());
                    User.setCurrentUser(user);
                    UserManager.saveCurrentUser();
                }

				aviOnSession.refreshItemProducts();
                checkForFirmware();
			}

			return true;
		} catch (Exception e) {
			AviOnLogger.i(TAG, "Error getting products from server");
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Runs on a background thread after a 1000 ms delay, through the override in ProductsManager_.
     */
    @Background(delay = 1000)
    protected void checkForFirmware() {
        firmwareManager.checkFirmware();
    }

}
