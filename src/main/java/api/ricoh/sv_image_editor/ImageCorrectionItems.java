/*
 * Holds seven image correction values: brightness, contrast, saturation, exposure, colour
 * temperature, highlight and shadow. It also keeps a coefficient derived from the temperature.
 * Each named setter clamps its value to a fixed range, and the temperature setter also recomputes
 * the coefficient. init and setValues assign most fields directly but route temperature through
 * setTemperature, so the coefficient never goes stale. ImageCorrectionType bundles each item's
 * getter, setter, default and bounds, so one code path can handle any item given its type.
 */
package api.ricoh.sv_image_editor;

public class ImageCorrectionItems{

    private static final String TAG = "ImageCorrectionItems";

    /**
     * init restores these defaults, and each lies inside its own min/max range.
     */
    private static final float CORRECTION_TEMPERATURE_DEFAULT = 5000f;
    private static final float CORRECTION_BRIGHTNESS_DEFAULT = 0f;
    private static final float CORRECTION_SATURATION_DEFAULT = 1f;
    private static final float CORRECTION_CONTRAST_DEFAULT = 1f;
    private static final float CORRECTION_EXPOSURE_DEFAULT = 0f;
    private static final float CORRECTION_HIGHLIGHT_DEFAULT = 1f;
    private static final float CORRECTION_SHADOW_DEFAULT = 0f;

    /**
     * Upper bounds used by the setters' clamping and reported by getMaxValue.
     */
    private static final float CORRECTION_TEMPERATURE_MAX = 12000f;
    private static final float CORRECTION_BRIGHTNESS_MAX = 0.3f;
    private static final float CORRECTION_SATURATION_MAX = 1.7f;
    private static final float CORRECTION_CONTRAST_MAX = 2.0f;
    private static final float CORRECTION_EXPOSURE_MAX = 1.2f;
    private static final float CORRECTION_HIGHLIGHT_MAX = 1.0f;
    private static final float CORRECTION_SHADOW_MAX = 1.0f;

    /**
     * Lower bounds. Temperature spans 3800 to 12000 around its 5000 default, the value at which
     * the derived coefficient is zero.
     */
    private static final float CORRECTION_TEMPERATURE_MIN = 3800f;
    private static final float CORRECTION_BRIGHTNESS_MIN = -0.3f;
    private static final float CORRECTION_SATURATION_MIN = 0.3f;
    private static final float CORRECTION_CONTRAST_MIN = 0.7f;
    private static final float CORRECTION_EXPOSURE_MIN = -1.2f;
    private static final float CORRECTION_HIGHLIGHT_MIN = 0f;
    private static final float CORRECTION_SHADOW_MIN = 0f ;

    /**
     * Maps each correction item to its accessors and range, so code can read, write or reset an
     * item from a type value alone; the int given to each constant indexes DESCRIPTIONS.
     */
    public enum ImageCorrectionType {

        /**
         * Ranges from -0.3 to 0.3, with 0 as the default.
         */
        BRIGHTNESS(0) {
            @Override
            public float getValue(ImageCorrectionItems item) {
                return item.getBrightness();
            }

            public void setValue(ImageCorrectionItems item, float value) {
                item.setBrightness(value);
            }

            public float getDefaultValue(){
                return CORRECTION_BRIGHTNESS_DEFAULT;
            }

            public float getMaxValue(){
                return CORRECTION_BRIGHTNESS_MAX;
            }

            public float getMinValue(){
                return CORRECTION_BRIGHTNESS_MIN;
            }
        },
        /**
         * Ranges from 0.7 to 2.0, with 1 as the default.
         */
        CONTRAST(1) {
            @Override
            public float getValue(ImageCorrectionItems item) {
                return item.getContrast();
            }

            public void setValue(ImageCorrectionItems item, float value) {
                item.setContrast(value);
            }

            public float getDefaultValue(){
                return CORRECTION_CONTRAST_DEFAULT;
            }

            public float getMaxValue(){
                return CORRECTION_CONTRAST_MAX;
            }

            public float getMinValue(){
                return CORRECTION_CONTRAST_MIN;
            }
        },
        /**
         * Ranges from 0.3 to 1.7, with 1 as the default.
         */
        SATURATION(2) {
            @Override
            public float getValue(ImageCorrectionItems item) {
                return item.getSaturation();
            }

            public void setValue(ImageCorrectionItems item, float value) {
                item.setSaturation(value);
            }

            public float getDefaultValue(){
                return CORRECTION_SATURATION_DEFAULT;
            }

            public float getMaxValue(){
                return CORRECTION_SATURATION_MAX;
            }

            public float getMinValue(){
                return CORRECTION_SATURATION_MIN;
            }
        },
        /**
         * Ranges from -1.2 to 1.2, with 0 as the default.
         */
        EXPOSURE(3) {
            @Override
            public float getValue(ImageCorrectionItems item) {
                return item.getExposure();
            }

            public void setValue(ImageCorrectionItems item, float value) {
                item.setExposure(value);
            }

            public float getDefaultValue(){
                return CORRECTION_EXPOSURE_DEFAULT;
            }

            public float getMaxValue(){
                return CORRECTION_EXPOSURE_MAX;
            }

            public float getMinValue(){
                return CORRECTION_EXPOSURE_MIN;
            }
        },
        /**
         * Reads and writes the raw temperature, not the derived coefficient; setValue goes through
         * setTemperature, so the coefficient follows.
         */
        TEMPERATURE(4) {
            @Override
            public float getValue(ImageCorrectionItems item) {
                return item.getTemperature();
            }

            public void setValue(ImageCorrectionItems item, float value) {
                item.setTemperature(value);
            }

            public float getDefaultValue(){
                return CORRECTION_TEMPERATURE_DEFAULT;
            }

            public float getMaxValue(){
                return CORRECTION_TEMPERATURE_MAX;
            }

            public float getMinValue(){
                return CORRECTION_TEMPERATURE_MIN;
            }
        },
        /**
         * The default of 1 sits at the top of its 0 to 1 range, while shadow's default of 0 sits
         * at the bottom.
         */
        HIGHLIGHT(5) {
            @Override
            public float getValue(ImageCorrectionItems item) {
                return item.getHighlight();
            }

            public void setValue(ImageCorrectionItems item, float value) {
                item.setHighlight(value);
            }

            public float getDefaultValue(){
                return CORRECTION_HIGHLIGHT_DEFAULT;
            }

            public float getMaxValue(){
                return CORRECTION_HIGHLIGHT_MAX;
            }

            public float getMinValue(){
                return CORRECTION_HIGHLIGHT_MIN;
            }
        },
        SHADOW(6) {
            @Override
            public float getValue(ImageCorrectionItems item) {
                return item.getShadow();
            }

            public void setValue(ImageCorrectionItems item, float value) {
                item.setShadow(value);
            }

            public float getDefaultValue(){
                return CORRECTION_SHADOW_DEFAULT;
            }

            public float getMaxValue(){
                return CORRECTION_SHADOW_MAX;
            }

            public float getMinValue(){
                return CORRECTION_SHADOW_MIN;
            }
        },
        ;

        /**
         * Index into DESCRIPTIONS; it equals each constant's declaration position.
         */
        private final int type;

        ImageCorrectionType(int type){
            this.type = type;
        }

        /**
         * Returns the label at the type's index, so TEMPERATURE gives "Color_temp". A new constant
         * needs a matching DESCRIPTIONS entry, or this throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public String toString() {
            return DESCRIPTIONS[type];
        }

        /**
         * Each constant implements all five; setValue clamps through the item's named setter.
         */
        public abstract float getValue(ImageCorrectionItems item);
        public abstract void setValue(ImageCorrectionItems item, float value);
        public abstract float getDefaultValue();
        public abstract float getMaxValue();
        public abstract float getMinValue();

        /**
         * Order must follow the type indices 0 to 6.
         */
        private static final String[] DESCRIPTIONS = {
            "Brightness",
            "Contrast",
            "Saturation",
            "Exposure",
            "Color_temp",
            "Highlight",
            "Shadow"
        };

    }

    //ピクセル色基準
    private float mBrightness;
    //コントラスト
    private float mContrast;
    //彩度
    private float mSaturation;
    //露出
    private float mExposure;
    //色温度
    private float mTemperature;
    //色温度係数
    private float mDrawTemperature;
    //ハイライト
    private float mHighlight;
    //シャドウ
    private float mShadow;

    public ImageCorrectionItems() {
        init();
    }

    /**
     * Resets every value. Temperature goes through setTemperature, so the coefficient becomes 0
     * for the 5000 default.
     */
    public void init() {
        mBrightness = CORRECTION_BRIGHTNESS_DEFAULT;

        mContrast = CORRECTION_CONTRAST_DEFAULT;

        mSaturation = CORRECTION_SATURATION_DEFAULT;

        mExposure = CORRECTION_EXPOSURE_DEFAULT;

        setTemperature(CORRECTION_TEMPERATURE_DEFAULT);

        mHighlight = CORRECTION_HIGHLIGHT_DEFAULT;

        mShadow = CORRECTION_SHADOW_DEFAULT;

    }

    public float getBrightness() {
        return this.mBrightness;
    }

    /**
     * Stores the value, then clamps it: 0.5 becomes 0.3 and -1 becomes -0.3. NaN fails both
     * comparisons and is stored unchanged. The other setters follow the same pattern.
     */
    public void setBrightness(float value) {
        this.mBrightness = value;
        if (mBrightness < CORRECTION_BRIGHTNESS_MIN) {
            mBrightness = CORRECTION_BRIGHTNESS_MIN;
        } else if (mBrightness > CORRECTION_BRIGHTNESS_MAX) {
            mBrightness = CORRECTION_BRIGHTNESS_MAX;
        }
    }

    public float getContrast() {
        return this.mContrast;
    }

    public void setContrast(float value) {
        this.mContrast = value;
        if (mContrast < CORRECTION_CONTRAST_MIN) {
            mContrast = CORRECTION_CONTRAST_MIN;
        } else if (mContrast > CORRECTION_CONTRAST_MAX) {
            mContrast = CORRECTION_CONTRAST_MAX;
        }
    }

    public float getSaturation(){
        return this.mSaturation;
    }

    public void setSaturation(float value) {
        this.mSaturation = value;
        if (mSaturation < CORRECTION_SATURATION_MIN) {
            mSaturation = CORRECTION_SATURATION_MIN;
        } else if (mSaturation > CORRECTION_SATURATION_MAX) {
            mSaturation = CORRECTION_SATURATION_MAX;
        }
    }

    public float getExposure() {
        return this.mExposure;
    }

    public void setExposure(float value) {
        this.mExposure = value;
        if (mExposure < CORRECTION_EXPOSURE_MIN) {
            mExposure = CORRECTION_EXPOSURE_MIN;
        } else if (mExposure > CORRECTION_EXPOSURE_MAX) {
            mExposure = CORRECTION_EXPOSURE_MAX;
        }
    }

    public float getTemperature() {
        return this.mTemperature;
    }

    /**
     * Coefficient kept in step with the temperature by setTemperature; it has no setter of its
     * own.
     */
    public float getDrawTemperature() {
        return this.mDrawTemperature;
    }

    /**
     * Clamps to 3800..12000, then derives the coefficient from the distance to 5000.
     */
    public void setTemperature(float value) {
        this.mTemperature = value;
        if (mTemperature < CORRECTION_TEMPERATURE_MIN) {
            mTemperature = CORRECTION_TEMPERATURE_MIN;
        } else if (mTemperature > CORRECTION_TEMPERATURE_MAX) {
            mTemperature = CORRECTION_TEMPERATURE_MAX;
        }

        // The slope is steeper below 5000: 3800 gives 0.0004 * -1200 = -0.48, 5000 gives 0, and
        // 12000 gives 0.00006 * 7000 = 0.42.
        double a = mTemperature < 5000 ? 0.0004 : 0.00006;
        double tc = a * (mTemperature - 5000);
        mDrawTemperature = (float) tc;
    }

    public float getHighlight() {
        return this.mHighlight;
    }

    public void setHighlight(float value) {
        this.mHighlight = value;
        if (mHighlight < CORRECTION_HIGHLIGHT_MIN) {
            mHighlight = CORRECTION_HIGHLIGHT_MIN;
        } else if (mHighlight > CORRECTION_HIGHLIGHT_MAX) {
            mHighlight = CORRECTION_HIGHLIGHT_MAX;
        }
    }

    public float getShadow() {
        return this.mShadow;
    }

    public void setShadow(float value) {
        this.mShadow = value;
        if (mShadow < CORRECTION_SHADOW_MIN) {
            mShadow = CORRECTION_SHADOW_MIN;
        } else if (mShadow > CORRECTION_SHADOW_MAX) {
            mShadow = CORRECTION_SHADOW_MAX;
        }
    }

    /**
     * Copies all values from item. Six fields are assigned without clamping and keep whatever item
     * holds; temperature goes through setTemperature, so mDrawTemperature is recomputed rather
     * than copied.
     */
    public void setValues(ImageCorrectionItems item){
        this.mBrightness = item.getBrightness();
        this.mContrast = item.getContrast();
        this.mSaturation = item.getSaturation();
        this.mExposure = item.getExposure();
        this.setTemperature(item.getTemperature());
        this.mHighlight = item.getHighlight();
        this.mShadow = item.getShadow();
    }

    /**
     * Dispatches to the type's own getter; a null type throws NullPointerException.
     */
    public float getValue(ImageCorrectionType correctionType){
        return correctionType.getValue(this);
    }

    /**
     * Dispatches to the type's setter, which clamps like the named setters.
     */
    public void setValue(ImageCorrectionType correctionType, float value){
        correctionType.setValue(this, value);
    }
}
