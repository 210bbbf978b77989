package com.dalbetra.ubersvn.ump.common.dto;

import com.dalbetra.ubersvn.dao.ProductDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products that the uberApps store offers to one installation (its catalogue key is the install
 * id): each product with its price options, and for a product with a payload the component package
 * of the update server that installs it.
 */
public class ProductCatalogueDTO implements Serializable, UmpDTO {

    private static final long serialVersionUID = -3164417280557124816L;

    /** A component package on the update server: its name and version-release, e.g. "1.424-1". */
    public static class PayloadDTO implements Serializable {

        private static final long serialVersionUID = 6170457120185305227L;

        private String packageName;
        private String version;

        public String getPackageName() {
            return packageName;
        }

        public String getVersion() {
            return version;
        }
    }

    private List<ProductDAO> products = new ArrayList<ProductDAO>();
    private Map<String, PayloadDTO> payloads = new HashMap<String, PayloadDTO>();

    public List<ProductDAO> getProducts() {
        return products;
    }

    /**
     * @return the package that installs each product with a payload, by product id
     */
    public Map<String, PayloadDTO> getPayloads() {
        return payloads;
    }
}
