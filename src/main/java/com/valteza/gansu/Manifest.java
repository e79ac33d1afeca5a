package com.valteza.gansu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission name, identical to the application ID string.
   */
  public static final class permission {
    public static final String gansu="com.valteza.gansu";
  }
}
