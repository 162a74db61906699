/*
 * Declares an empty subclass of EntryActivity that adds no behavior of its own.
 */
package sfz.mobile.activity.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}
