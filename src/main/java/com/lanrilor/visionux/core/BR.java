package com.lanrilor.visionux.core;

/**
 * The card UI kit's bindable property ids, as its bindings and view models name them; the ids
 * are the ones app.ui.databinding.AppDataBinderMapper maps back to names (0 is "_all").
 */
public class BR {
    public static final int _all = 0;
    public static final int timeElapsed = 1;
    public static final int timerRunning = 2;
    public static final int viewmodel = 3;
    public static final int labelType = 4;
    public static final int viewModel = 5;
    public static final int model = 6;
    public static final int timerRemaining = 7;
    public static final int timerElapsed = 8;
    public static final int label = 9;
    public static final int labelIcon = 10;
    public static final int detailviewmodel = 11;
    public static final int sectionviewmodel = 12;
}
