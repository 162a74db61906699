/*
 * Subclasses the Alibaba push SDK's HuaWeiReceiver without adding members, so all of its behavior
 * is inherited.
 */
package sfz.mobile.util;

import com.alibaba.sdk.android.push.HuaWeiReceiver;

public class SFZHuaweiReceiver extends HuaWeiReceiver {}
