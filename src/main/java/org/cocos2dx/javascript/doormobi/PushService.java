/*
 * Subclasses JCommonService without adding or overriding anything, so it behaves exactly as its
 * base class does.
 */
package org.cocos2dx.javascript.doormobi;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService
{
}
