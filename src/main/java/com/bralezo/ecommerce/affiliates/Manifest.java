/*
 * Holds the app's custom permission name as a string constant.
 */
package com.bralezo.ecommerce.affiliates;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.memoriaagil.app.permission.C2D_MESSAGE";
  }
}
