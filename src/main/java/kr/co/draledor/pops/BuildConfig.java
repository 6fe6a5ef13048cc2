package kr.co.draledor.pops;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
