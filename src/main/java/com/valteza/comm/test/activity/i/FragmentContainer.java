package com.valteza.comm.test.activity.i;

/**
 * Service "fragmentcontainer_service".
 */
public interface FragmentContainer {
}
