// Stand-in for a JPush SDK message class, which no registry here serves: empty.
package cn.jpush.android.api;

public class JPushMessage {
}
