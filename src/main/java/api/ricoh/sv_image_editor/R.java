package api.ricoh.sv_image_editor;

/**
 * Class for the image editor library project's resources.
 */
public final class R {

    private R() {
        // Nop
    }

    /**
     * Definition of raw class.
     */
    public static final class raw {
        public static final int blurable_fsh = 2131755012;
        public static final int gaussian_filter = 2131755020;
        public static final int gaussian_x_filter = 2131755021;
        public static final int gaussian_y_filter = 2131755022;
        public static final int dualfisheyecommon = 2131755016;
        public static final int dualfisheyesurfacestitch = 2131755018;
        public static final int dualfisheyestitch = 2131755017;
        public static final int dualfisheyetilt = 2131755019;
        public static final int dualfish_movieprime_fsh = 2131755014;
        public static final int dualfish_movieprime_vsh = 2131755015;
        public static final int movieprime_fsh = 2131755024;
        public static final int movieprime_vsh = 2131755025;
        public static final int multitextures_sphereview_fsh = 2131755026;
        public static final int multitextures_sphereview_vsh = 2131755027;
        public static final int sphereview_fsh = 2131755031;
        public static final int sphereview_vsh = 2131755032;
        public static final int tilt_fsh = 2131755033;
        public static final int tilt_lib = 2131755034;
        public static final int tilt_vsh = 2131755035;
        public static final int tilttwotextures_fsh = 2131755036;
        public static final int tilttwotextures_vsh = 2131755037;
        public static final int plate_sphere_generic_fsh = 2131755028;
        public static final int plate_sphere_generic_vsh = 2131755029;
        public static final int blend_fsh;
        public static final int blend_vsh;
        public static final int blurable_filter_fsh;
        public static final int blurable_vsh;
        public static final int plate_sphere_image_correction_fsh;
        public static final int image_correction_fsh;

        static {
            blend_fsh = 2131755009;
            blend_vsh = 2131755010;
            blurable_filter_fsh = 2131755011;
            blurable_vsh = 2131755013;
            plate_sphere_image_correction_fsh = 2131755030;
            image_correction_fsh = 2131755023;
        }

        private raw() {
            // Nop
        }
    }

    /**
     * Definition of string class.
     */
    public static final class string {
        public static final int api_ricoh_app_name = 2131820575;
        public static final int api_ricoh_general_error_occurred = 2131820576;
        public static final int api_ricoh_version_name_not_found = 2131820577;
        public static final int app_name = 2131820579;

        private string() {
            // Nop
        }
    }

    /**
     * Definition of integer class.
     */
    public static final class integer {
        public static final int api_ricoh_success = 2131427331;

        private integer() {
            // Nop
        }
    }
}
