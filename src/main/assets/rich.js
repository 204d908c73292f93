// The functions that the app calls in richviewer.html and richtexteditor.html

// Called by the app with the base64 of UTF-8 HTML
function setBase64Content(b64) {
    var bin = atob(b64);
    var bytes = new Uint8Array(bin.length);
    for (var i = 0; i < bin.length; i++) bytes[i] = bin.charCodeAt(i);
    document.getElementById('content').innerHTML = new TextDecoder('utf-8').decode(bytes);
    return true;
}

// Read back by the app
function getContent() {
    return document.getElementById('content').innerHTML;
}
