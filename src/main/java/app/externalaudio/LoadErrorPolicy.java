package app.externalaudio;

import l1.i_2;

import uc.k_2;

public final class LoadErrorPolicy implements i_2 {
    @Override
    public int c(int loadType) {
        // Same value for every load type, and every error gets the same 10000 ms.
        return 3;
    }

    @Override
    public long b(i_2.a_2 loadErrorInfo) {
        k_2.e(loadErrorInfo, "loadErrorInfo");
        return 10000L;
    }

    LoadErrorPolicy() {
    }
}
