package com.fendaro.fafafafa;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int app_icon = 0x7f060056;
        public static final int ic_launcher = 0x7f060076;
        private drawable() {}
    }

    public static final class layout {
        public static final int main = 0x7f0a0024;
        private layout() {}
    }

    public static final class xml {
        public static final int file_paths = 0x7f0f0001;
        public static final int values = 0x7f0f0002;
        private xml() {}
    }
}
