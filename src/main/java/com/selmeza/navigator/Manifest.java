/*
 * Holds one string constant naming a permission under the app's own package.
 */
package com.selmeza.navigator;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.selmeza.navigator.permission.C2D_MESSAGE";
  }
}
