/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.oblavan.android_util.classes;

public class Wait {


}
