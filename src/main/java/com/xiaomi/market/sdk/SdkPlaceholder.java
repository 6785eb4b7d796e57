/*
 * Declares an empty final class with no members or behavior.
 */
package com.xiaomi.market.sdk;

public final class SdkPlaceholder {
}
