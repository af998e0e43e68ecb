(ns example.index
  "The index page and the web component's settings.")

(defn index-page
  "The page: shows the last message received, and sends each mouse move over the WebSocket."
  []
  "<!DOCTYPE html>
<html>
<head><meta charset=\"utf-8\"><title>Back end</title></head>
<body>
<h1>Back end</h1>
<p>Move the mouse. Last message received:</p>
<pre id=\"last\">none yet</pre>
<script>
var ws = new WebSocket('ws://' + location.host + '/chsk');
ws.onmessage = function (e) { document.getElementById('last').textContent = e.data; };
document.onmousemove = function (e) {
  if (ws.readyState === WebSocket.OPEN) {
    ws.send('[:cmd/mouse-pos {:x ' + e.clientX + ' :y ' + e.clientY + '}]');
  }
};
</script>
</body>
</html>
")

(def sente-map
  "The web component's settings: the port is PORT, or 8888."
  {:index-page-fn index-page
   :relay-types #{:cmd/mouse-pos-proc :stats/jvm}
   :port (Integer/parseInt (or (System/getenv "PORT") "8888"))})
