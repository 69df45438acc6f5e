/*
 * Describes a catalog product that Gson builds from JSON, mapping JSON keys to fields through the
 * SerializedName annotations or, where there is none, through the field name itself. Raw feature
 * strings become Feature constants in getProductFeatures, and each boolean query such as isRab or
 * hasClock is a membership test on that set. Configuration entries are untyped key/value pairs.
 * The typed getters call hasConfiguration before getConfigurationValue, so the lookup only runs
 * when the list is non-null and holds the key. Equality and hashing use only the vendor and
 * product codes.
 */
package com.alvafen.domain;

import com.alvafen.app.logger.AviOnLogger;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Product implements Serializable {

	@Expose
	@SerializedName("vendor_code")
	private int vendorCode;
	@Expose
	@SerializedName("vendor_name")
	private String vendorName;
	@Expose
	@SerializedName("product_code")
	private int productCode;
    @Expose
    private String name;
    @Expose
    private String[] features;
    @Expose
    private List<Firmware> firmwares;
    @Expose
    @SerializedName("micro_controllers")
    private int microcontrollers;
    @Expose
    @SerializedName("thumbnail")
    private String pictureURL;
    /**
     * Without SerializedName the JSON key is createdAt itself, unlike the snake_case updated_at
     * below.
     */
    @Expose
    private String createdAt;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;
    @Expose
    @SerializedName("configurations")
    private List<ProductConfiguration> configurations;

    public List<ProductConfiguration> getConfigurations() {
        return configurations;
    }

    public int getVendorCode() {
        return vendorCode;
    }

    public void setVendorCode(int vendorCode) {
        this.vendorCode = vendorCode;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getProductCode() {
        return productCode;
    }

    public void setProductCode(int productCode) {
        this.productCode = productCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getFeatures() {
        return features;
    }

    public void setFeatures(String[] features) {
        this.features = features;
    }

    /**
     * Replaces a null list with an empty one and stores it, so the returned list is the one this
     * product holds and additions to it persist.
     */
    public List<Firmware> getFirmwares() {
		if(firmwares == null) {
			firmwares = Lists.newArrayList();
		}
	    return firmwares;
    }

    public void setFirmwares(List<Firmware> firmwares) {
        this.firmwares = firmwares;
    }

    /**
     * Logs the raw value on every call and turns zero or negative into one, so a product whose
     * JSON lacks the field (default 0) reports one microcontroller, while 3 stays 3.
     */
    public int getMicrocontrollers() {
        AviOnLogger.i("Product test", " microcontrollers "+ this.microcontrollers);

        return this.microcontrollers > 0 ? this.microcontrollers : 1;
    }

    public void setMicrocontrollers(int microcontrollers) {
        this.microcontrollers = microcontrollers;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Each of these checks rebuilds the feature set from the raw strings on every call, so the
     * result follows any later setFeatures.
     */
    public Boolean isController() {
        return getProductFeatures().contains(Feature.CONTROLLER);
    }

    public Boolean isRab() {
        return getProductFeatures().contains(Feature.RAB);
    }

    public Boolean hasCandlelight() {
        return getProductFeatures().contains(Feature.CANDLELIGHT);
    }

    public Boolean isBatteryPowered() {
        return getProductFeatures().contains(Feature.BATTERY_POWERED);
    }

    public Boolean needOtaPowerCycle() {
        return getProductFeatures().contains(Feature.POWER_CYCLE_OTA);
    }

    public Boolean hasClock() {
        return getProductFeatures().contains(Feature.CLOCK);
    }

    public Boolean isSceneable() {
        return getProductFeatures().contains(Feature.SCENE);
    }

    public Boolean isScheduleable() {
        return getProductFeatures().contains(Feature.SCHEDULING);
    }

    public Boolean usesScheduleV2() {
        return getProductFeatures().contains(Feature.SCHEDULING_V2);
    }

    public Boolean isGroupable() {
        return getProductFeatures().contains(Feature.GROUPING);
    }

    public Boolean usesGroupsV2() {
        return getProductFeatures().contains(Feature.GROUPING_V2);
    }

    public Boolean hasMotionSense() {
        return getProductFeatures().contains(Feature.MOTION_SENSOR);
    }

    public Boolean hasBacklight() {
        return getProductFeatures().contains(Feature.BACKLIGHT);
    }

	/**
	 * Two products are equal when both vendor and product codes match; name, firmwares and
	 * features play no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Product)) {
			return false;
		}
		return this.getVendorCode() == ((Product)o).getVendorCode() && this.getProductCode() == ((Product)o).getProductCode();
	}

	/**
	 * The sum of the two codes stays consistent with equals. Distinct products can collide: vendor
	 * 3 with product 5 and vendor 5 with product 3 both hash to 8, which hash-based collections
	 * tolerate.
	 */
	@Override
	public int hashCode() {
		return this.getVendorCode()+this.getProductCode();
	}

	/**
	 * Maps each raw string through Feature.fromDescription, drops strings that match no constant
	 * (null), and collapses duplicates into a set, so ["gateway", "DIM", "unknown"] yields {RAB,
	 * DIM}. Expects features to be non-null, since Guava's newArrayList rejects a null array.
	 */
	public Set<Feature> getProductFeatures() {
    return FluentIterable.from(Lists.<String>newArrayList(features))
            .transform(new Function<String, Feature>() {
           @Override
           public Feature apply(String productFeature) {
             return Feature.fromDescription(productFeature);
           }
         })
        .filter(Predicates.notNull())
        .toSet();
  }

	/**
	 * Each constant carries the string the server sends, and several differ from the constant
	 * name: POWER is ON_OFF, RAB is GATEWAY, SCENE is SCENES, and BACKLIGHT has its own prefixed
	 * string.
	 */
	public enum Feature {
		POWER("ON_OFF"),
		DIM("DIM"),
		WHITE("WHITE"),
		CCT_1800_4500("CCT_1800_4500"),
		CCT_2700_5000("CCT_2700_5000"),
		CCT_3000_5000("CCT_3000_5000"),
		CCT_2700_6500("CCT_2700_6500"),
		RGB("RGB"),
		RGBW("RGBW"),
		COLOR("COLOR"),
		DIM_SPEED_CONFIG("DIM_SPEED_CONFIG"),
		CONTROLLER("CONTROLLER"),
		MULTIPLE_CONTROLLER("MULTIPLE_CONTROLLER"),
		CLOCK("CLOCK"),
		BATTERY_POWERED("BATTERY_POWERED"),
		RAB("GATEWAY"),
		POWER_CYCLE_OTA("POWER_CYCLE_OTA"),
		FAN_DEMO("FAN_DEMO"),
		SCENE("SCENES"),
		SCHEDULING("SCHEDULING"),
		SCHEDULING_V2("SCHEDULING_V2"),
		GROUPING("GROUPING"),
		GROUPING_V2("GROUPING_V2"),
		CANDLELIGHT("CANDLELIGHT"),
		MOTION_SENSOR("MOTION_SENSOR"),
		BACKLIGHT("CREE_BACKLIGHT"),
		HUE_CCT("HUE_CCT"),;

    String description;

    Feature(String description) {
      this.description = description;
    }

    /**
     * Scans values() comparing case-insensitively and returns the first match, or null when none
     * matches; a null description also gives null because equalsIgnoreCase(null) is false.
     */
    public static Feature fromDescription(final String description) {
      return FluentIterable.from(Arrays.asList(Feature.values()))
              .firstMatch(new Predicate<Feature>() {
                            @Override
                            public boolean apply(Feature feature) {
                              return feature.description.equalsIgnoreCase(description);
                            }
                          }).orNull();
    }
  }

	/**
	 * Reads the field directly rather than through getFirmwares, so a null list gives absent
	 * without creating one. Otherwise it returns the first firmware flagged as main, in list
	 * order.
	 */
	public Optional<Firmware> getMainFirmware(){
		if (firmwares == null) {
			return Optional.absent();
		}
		return Iterables.tryFind(firmwares, new Predicate<Firmware>() {
			@Override
			public boolean apply(Firmware input) {
				return input.isMainFirmware();
			}
		});
	}

	public String getVendorName() {
		return vendorName;
	}

  /**
   * Each description is the exact, case-sensitive key looked up in the configurations list.
   */
  public enum Configuration {
    RGBW_PRESET_ONLY_KEY("isRgbwPresetOnly"),
    RGBW_PRESETS_KEY("presetsRgbw"),
    RGB_PRESETS_KEY("presetsRgb"),
    CCT_PRESETS_KEY("presetsCct"),
    EVENT_1_DIM_KEY("event_1_dim"),
    EVENT_1_CCT_KEY("event_1_cct"),
    EVENT_1_DURATION_KEY("event_1_duration"),
    EVENT_2_DIM_KEY("event_2_dim"),
    EVENT_2_CCT_KEY("event_2_cct"),
    EVENT_2_DURATION_KEY("event_2_duration"),
    EVENT_2_ACTIVE_KEY("event_2_active"),
    MOTION_SENSITIVITY_KEY("motion_sensitivity"),
    LUX_SENSITIVITY_KEY("lux_sensitivity"),
    DAYLIGHT_MODE_KEY("daylight_mode");

    String description;

    Configuration(String description) {
      this.description = description;
    }
  }

  /**
   * Gson stores untyped JSON arrays as lists and objects as maps, so the value is read as a list
   * whose first map holds a boolean under hide. A missing key returns false.
   */
  public boolean isRgbwPresetOnly() {
    if(hasConfiguration(Configuration.RGBW_PRESET_ONLY_KEY)) {
      ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.RGBW_PRESET_ONLY_KEY);
      return (boolean)map.get(0).get("hide");
    }
    return false;
  }

  /**
   * Returns the raw list of preset maps as deserialized, or null when the key is absent; the two
   * getters below follow the same rule.
   */
  public ArrayList<LinkedTreeMap> getRgbwPresets() {
    if(hasConfiguration(Configuration.RGBW_PRESETS_KEY)) {
      return (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.RGBW_PRESETS_KEY);
    }
    return null;
  }

  public ArrayList<LinkedTreeMap> getRgbPresets() {
    if(hasConfiguration(Configuration.RGB_PRESETS_KEY)) {
      return (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.RGB_PRESETS_KEY);
    }
    return null;
  }

  public ArrayList<LinkedTreeMap> getCctPresets() {
    if(hasConfiguration(Configuration.CCT_PRESETS_KEY)) {
      return (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.CCT_PRESETS_KEY);
    }
    return null;
  }

  /**
   * Reads the first element's value, which Gson parses as a Double, and truncates it, so 42.9
   * becomes 42; an absent key gives 0. The other numeric event and sensitivity getters below work
   * the same way.
   */
  public int getEvent1Dim() {
    if(hasConfiguration(Configuration.EVENT_1_DIM_KEY)) {
      ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.EVENT_1_DIM_KEY);
      double value = (double) map.get(0).get("value");
      return (int) value;
    }
    return 0;
  }

  public int getEvent1CCT() {
    if(hasConfiguration(Configuration.EVENT_1_CCT_KEY)) {
      ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.EVENT_1_CCT_KEY);
      double value = (double) map.get(0).get("value");
      return (int) value;
    }
    return 0;
  }

    public int getEvent1Duration() {
        if(hasConfiguration(Configuration.EVENT_1_DURATION_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_1_DURATION_KEY);
            double value = (double) map.get(0).get("value");
            return (int) value;
        }
        return 0;
    }

    public int getEvent2Dim() {
        if(hasConfiguration(Configuration.EVENT_2_DIM_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.EVENT_2_DIM_KEY);
            double value = (double) map.get(0).get("value");
            return (int) value;
        }
        return 0;
    }

    public int getEvent2CCT() {
        if(hasConfiguration(Configuration.EVENT_2_CCT_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>)getConfigurationValue(Configuration.EVENT_2_CCT_KEY);
            double value = (double) map.get(0).get("value");
            return (int) value;
        }
        return 0;
    }

    public int getEvent2Duration() {
        if(hasConfiguration(Configuration.EVENT_2_DURATION_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_2_DURATION_KEY);
            double value = (double) map.get(0).get("value");
            return (int) value;
        }
        return 0;
    }

    /**
     * Reads the first element's value as a boolean, and an absent key gives false; getDaylightMode
     * does the same.
     */
    public boolean isEvent2Active() {
        if(hasConfiguration(Configuration.EVENT_2_ACTIVE_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.EVENT_2_ACTIVE_KEY);
            boolean value = (boolean) map.get(0).get("value");
            return value;
        }
        return false;
    }

    public int getMotionSensitivity() {
        if(hasConfiguration(Configuration.MOTION_SENSITIVITY_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.MOTION_SENSITIVITY_KEY);
            double value = (double) map.get(0).get("value");
            return (int) value;
        }
        return 0;
    }

    public int getLuxSensitivity() {
        if(hasConfiguration(Configuration.LUX_SENSITIVITY_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.LUX_SENSITIVITY_KEY);
            double value = (double) map.get(0).get("value");
            return (int) value;
        }
        return 0;
    }

    public boolean getDaylightMode() {
        if(hasConfiguration(Configuration.DAYLIGHT_MODE_KEY)) {
            ArrayList<LinkedTreeMap> map = (ArrayList<LinkedTreeMap>) getConfigurationValue(Configuration.DAYLIGHT_MODE_KEY);
            boolean value = (boolean) map.get(0).get("value");
            return value;
        }
        return false;
    }

  /**
   * Returns the value of the first entry whose key equals the description, so among duplicate keys
   * the earliest wins; gives an empty string when nothing matches. Needs configurations to be
   * non-null, which callers establish through hasConfiguration.
   */
  private Object getConfigurationValue(final Configuration configuration) {
    final ProductConfiguration productConfiguration = FluentIterable.from(getConfigurations())
            .firstMatch(new Predicate<ProductConfiguration>() {
              @Override
              public boolean apply(ProductConfiguration productConfig) {
                return productConfig != null &&
                        productConfig.getKey() != null &&
                        productConfig.getKey().equals(configuration.description);
              }
            }).orNull();

    return productConfiguration != null ? productConfiguration.getValue() : "";
  }

  /**
   * Handles null and empty lists and skips null entries or null keys. It uses the same predicate
   * as getConfigurationValue, so the two agree on whether a key exists.
   */
  public Boolean hasConfiguration(final Configuration configuration) {
    if(configurations == null || configurations.isEmpty()) {
      return false;
    }
    return FluentIterable.from(configurations)
            .anyMatch(new Predicate<ProductConfiguration>() {
              @Override
              public boolean apply(ProductConfiguration productConfig) {
                return productConfig != null &&
                        productConfig.getKey() != null &&
                        productConfig.getKey().equals(configuration.description);
              }
            });
  }

  /**
   * Compares raw strings exactly, while getProductFeatures ignores case. With features
   * ["gateway"], isRab() is true but hasFeature(Feature.RAB) is false. Null or empty features give
   * false.
   */
  public Boolean hasFeature(final Feature feature) {
    if(features == null || features.length == 0) {
      return false;
    }
    return FluentIterable.from(Lists.<String>newArrayList(features))
            .contains(feature.description);
  }

  /**
   * Holds one key/value entry; value stays an untyped Object, so each typed getter on Product
   * decides how to cast it.
   */
  public class ProductConfiguration {
    @SerializedName("key")
    private String key;
    @SerializedName("value")
    private Object value;
    private int id;

    public int getId() {
      return id;
    }

    public String getKey() {
      return key;
    }

    public Object getValue() {
      return value;
    }
  }
}
