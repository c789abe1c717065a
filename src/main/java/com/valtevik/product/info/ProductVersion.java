package com.valtevik.product.info;

/**
 * The version of a product, as {@link ProductInfo#isSupportedBy(ProductVersion)} receives it.
 */
public interface ProductVersion {
}
