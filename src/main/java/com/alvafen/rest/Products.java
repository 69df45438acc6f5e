/*
 * Gson response body listing products together with a credential set, with a lookup of one product
 * by vendor and product code.
 */
package com.alvafen.rest;

import com.alvafen.domain.Product;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Products {

    @Expose
    private List<Product> products;

    @Expose
    private CreateSessionResponse.Credentials credentials;

    /**
     * The list starts out empty, so when Gson builds the object through this constructor and the
     * JSON has no products key, getProductList returns an empty list rather than null.
     */
    public Products() {
        if (products == null) {
            products = Lists.newArrayList();
        }
    }

    public List<Product> getProductList() {
        return products;
    }

    public void setProductList(List<Product> products) {
        this.products = products;
    }

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(CreateSessionResponse.Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Returns the first product whose vendor and product codes both match, or an absent Optional;
     * null entries are skipped. For example, find(1, 5) passes over a product with vendor 1 and
     * product code 6.
     */
    public Optional<Product> find(final int vendor, final int productID) {

        return Iterables.tryFind(products, new Predicate<Product>() {
            @Override
            public boolean apply(Product product) {
                return product != null && product.getVendorCode() == vendor && product.getProductCode() == productID;
            }
        });
    }

}
