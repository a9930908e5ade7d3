package com.tordevia.iptv.ui.base;

/**
 * 应用内Activity的基类
 */
public class BaseActivity extends com.tordevia.core.ui.base.BaseActivity {
}
