package api.ricoh.sv_glcore;

public final class R {
    private R() {}

    public static final class integer {
        private integer() {}

        public static final int api_ricoh_success = 0x7f0b0003;
    }

    public static final class raw {
        private raw() {}

        public static final int dualfish_movieprime_fsh = 0x7f100006;
        public static final int dualfish_movieprime_vsh = 0x7f100007;
        public static final int dualfisheyecommon = 0x7f100008;
        public static final int dualfisheyestitch = 0x7f100009;
        public static final int dualfisheyesurfacestitch = 0x7f10000a;
        public static final int dualfisheyetilt = 0x7f10000b;
        public static final int gaussian_filter = 0x7f10000c;
        public static final int gaussian_x_filter = 0x7f10000d;
        public static final int gaussian_y_filter = 0x7f10000e;
        public static final int image_correction_fsh = 0x7f10000f;
        public static final int movieprime_fsh = 0x7f100010;
        public static final int movieprime_vsh = 0x7f100011;
        public static final int multitextures_sphereview_fsh = 0x7f100012;
        public static final int multitextures_sphereview_vsh = 0x7f100013;
        public static final int plate_sphere_generic_fsh = 0x7f100014;
        public static final int plate_sphere_generic_vsh = 0x7f100015;
        public static final int plate_sphere_image_correction_fsh = 0x7f100016;
        public static final int sphereview_fsh = 0x7f100017;
        public static final int sphereview_vsh = 0x7f100018;
        public static final int tilt_fsh = 0x7f100019;
        public static final int tilt_lib = 0x7f10001a;
        public static final int tilt_vsh = 0x7f10001b;
        public static final int tilttwotextures_fsh = 0x7f10001c;
        public static final int tilttwotextures_vsh = 0x7f10001d;
    }

    public static final class string {
        private string() {}

        public static final int api_ricoh_app_name = 0x7f11001f;
        public static final int api_ricoh_general_error_occurred = 0x7f110020;
        public static final int api_ricoh_version_name_not_found = 0x7f110021;
    }
}
