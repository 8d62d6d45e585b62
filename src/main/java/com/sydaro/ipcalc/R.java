package com.sydaro.ipcalc;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int address_count_size=0x7f040000;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int quit=0x7f020002;
        public static final int world=0x7f020003;
    }
    public static final class id {
        public static final int IPAddress=0x7f060002;
        public static final int LinearLayout01=0x7f060000;
        public static final int MaskSlider=0x7f06001a;
        public static final int TableLayout01=0x7f060004;
        public static final int TextView01=0x7f060001;
        public static final int TextView02=0x7f060003;
        public static final int labelBroadcastAddress=0x7f060018;
        public static final int labelFirstHost=0x7f060012;
        public static final int labelHostAddressCount=0x7f060006;
        public static final int labelLastHost=0x7f060015;
        public static final int labelNetworkAddress=0x7f06000f;
        public static final int labelSubnetMask=0x7f060009;
        public static final int labelWildcard=0x7f06000c;
        public static final int resultBroadcastAddress=0x7f060019;
        public static final int resultFirstHost=0x7f060013;
        public static final int resultHostAddressCount=0x7f060007;
        public static final int resultLastHost=0x7f060016;
        public static final int resultNetworkAddress=0x7f060010;
        public static final int resultSubnetMask=0x7f06000a;
        public static final int resultWildcard=0x7f06000d;
        public static final int rowBroadcastAddress=0x7f060017;
        public static final int rowFirstHost=0x7f060011;
        public static final int rowHostAddressCount=0x7f060005;
        public static final int rowLastHost=0x7f060014;
        public static final int rowNetworkAddress=0x7f06000e;
        public static final int rowSubnetMask=0x7f060008;
        public static final int rowWildcard=0x7f06000b;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int aboutDialogOK=0x7f050004;
        public static final int aboutDialogText=0x7f050003;
        public static final int aboutDialogTitle=0x7f050002;
        public static final int address_label=0x7f050001;
        public static final int app_name=0x7f050000;
    }
}
