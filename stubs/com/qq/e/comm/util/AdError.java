/* Stand-in for the Tencent GDT ad SDK, which can't be had here: the error type of onNoAD (never made). */
package com.qq.e.comm.util;

public class AdError {
}
