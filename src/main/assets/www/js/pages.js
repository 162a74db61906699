// What every page defines: the calls to the native plugin, and the functions that the native side runs on
// whichever page is open.
function plugin(action, args, ok, fail) {
    cordova.exec(ok || function () {}, fail || function (error) { note(action + ": " + error); },
        "MobileUserPlugin", action, args);
}
function show(id, text) {
    var element = document.getElementById(id);
    if (element) element.textContent = text;
}
function note(text) { show("note", text); }
function bump(id) {
    var element = document.getElementById(id);
    if (element) element.textContent = Number(element.textContent) + 1;
}
function addNewVisitMessageTip() { note("有新访客"); }
function addNewVisitMessageNumber() { bump("visitCount"); }
function addNewCommunityMessageTip() { note("有新公告"); }
function addNewCommunityMessageNumber() { bump("noticeCount"); }
function closeBluetooth() { note("已开门"); }
function dealWithVideoTooDark() { note("视频太暗"); }
function updateDeviceToken(type, token, uId) { plugin("updateSingleSetting", ["devicetoken", token]); }
function deleteTokenForNewUser(type, token) { plugin("updateSingleSetting", ["devicetoken", ""]); }
