package cn.pribetia.tcm.cosmetology.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
