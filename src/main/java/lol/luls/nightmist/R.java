package lol.luls.nightmist;

public final class R {
    public static final class drawable {
        public static final int ic_nightmist = 0x7f010000;
    }
}
