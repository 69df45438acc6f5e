/*
 * Converts Products to and from JSON with Gson limited to @Expose fields. Writing uses plain Gson.
 * Reading registers a Products adapter, which in turn registers a Product adapter that restores
 * each firmware's link to its product, and a null string yields null.
 */
package com.alvafen.persistence;

import com.alvafen.domain.Firmware;
import com.alvafen.domain.Product;
import com.alvafen.rest.Products;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ProductsSerializer implements Serializer<Products> {
    @Override
    public String serialize(Products products) {
        final GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = builder.create();
        return gson.toJson(products);
    }

    /**
     * Parses a Product with a fresh Gson that has no adapters, then sets each firmware's product;
     * getFirmwares must not return null.
     */
    private class ProductDeserializer implements JsonDeserializer<Product> {
        @Override
        public Product deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            final GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            Product product = builder.create().fromJson(json, Product.class);

            for(Firmware firmware : product.getFirmwares()) {
                firmware.setProduct(product);
            }

            return product;
        }

    }

    /**
     * Registers ProductDeserializer so every Product in the list goes through it.
     */
    private class ProductssObjectDeserializer implements JsonDeserializer<Products> {
        @Override
        public Products deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            final GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            builder.registerTypeAdapter(Product.class, new ProductDeserializer());
            final Gson gson = builder.create();
            Products products = gson.fromJson(json, Products.class);
            return products;
        }
    }

    @Override
    public Products deserialize(final String preference) {
        final GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(Products.class, new ProductssObjectDeserializer());
        final Gson gson = builder.create();
        // A null preference returns null without parsing; ProductsManager.getProducts then
        // replaces it with an empty Products.
        return ((preference!=null) ? gson.fromJson(preference, Products.class) : null);
    }
}
