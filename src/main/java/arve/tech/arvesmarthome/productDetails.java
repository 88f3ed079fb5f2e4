/*
 * Data holder for one registered product, filled by Gson from JSON objects. The keys
 * arve_product_serial_number, arve_product_name and arve_product_type map onto the three fields
 * through SerializedName. Its getters feed the product list adapter.
 */
package arve.tech.arvesmarthome;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class productDetails {

    /**
     * Expose matters only when Gson is built to exclude fields without it; the default builder
     * used by the list screen reads all fields anyway.
     */
    @SerializedName("arve_product_serial_number")
    @Expose
    private String arveProductSerialNumber;
    @SerializedName("arve_product_name")
    @Expose
    private String arveProductName;
    @SerializedName("arve_product_type")
    @Expose
    private String arveProductType;

    public String getArveProductSerialNumber() {
        return arveProductSerialNumber;
    }

    public void setArveProductSerialNumber(String arveProductSerialNumber) {
        this.arveProductSerialNumber = arveProductSerialNumber;
    }

    public String getArveProductName() {
        return arveProductName;
    }

    public void setArveProductName(String arveProductName) {
        this.arveProductName = arveProductName;
    }

    public String getArveProductType() {
        return arveProductType;
    }

    public void setArveProductType(String arveProductType) {
        this.arveProductType = arveProductType;
    }



}
