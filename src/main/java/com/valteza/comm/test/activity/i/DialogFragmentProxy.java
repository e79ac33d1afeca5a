package com.valteza.comm.test.activity.i;

/**
 * Service "dialogfragmentproxy_service".
 */
public interface DialogFragmentProxy {
}
