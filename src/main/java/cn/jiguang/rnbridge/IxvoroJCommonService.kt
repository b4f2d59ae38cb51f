/*
 * Extends JPush's JCommonService without overriding anything, giving the app its own named
 * subclass.
 */
package cn.jiguang.rnbridge

import cn.jpush.android.service.JCommonService

class IxvoroJCommonService : JCommonService()
