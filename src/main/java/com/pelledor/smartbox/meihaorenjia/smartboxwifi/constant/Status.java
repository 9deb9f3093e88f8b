/*
 * Declares an empty class with no fields or methods.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.constant;

public class Status {
}
