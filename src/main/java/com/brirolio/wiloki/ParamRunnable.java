package com.brirolio.wiloki;

/**
 * A Runnable that carries one value: HTTPCommand hands itself in, so that the callback can free it.
 */
public abstract class ParamRunnable implements Runnable
{
    public Object param;

    public ParamRunnable(Object tparam) {
        param = tparam;
    }

    public void setparam(Object tparam) {
        param = tparam;
    }
}
