(ns fendania.systems-toolbox.sente
  "The web server: the page, and messages to and from browsers over a WebSocket."
  (:require [clojure.edn :as edn])
  (:import [io.undertow Handlers Undertow]
           [io.undertow.server HttpHandler]
           [io.undertow.util Headers]
           [io.undertow.websockets WebSocketConnectionCallback]
           [io.undertow.websockets.core AbstractReceiveListener BufferedTextMessage
            WebSocketChannel WebSockets]
           [java.util UUID]
           [org.xnio ChannelListener]))

(defn- page-handler
  "Answers with (index-page-fn) as text/html."
  [index-page-fn]
  (reify HttpHandler
    (handleRequest [_ exchange]
      (.put (.getResponseHeaders exchange) Headers/CONTENT_TYPE "text/html; charset=utf-8")
      (.send (.getResponseSender exchange) ^String (index-page-fn)))))

(defn- ws-callback
  "Keeps each new connection in clients under a uid of its own, puts out each text frame
  read as EDN with that uid as metadata, and forgets the connection once closed."
  [clients put-fn]
  (reify WebSocketConnectionCallback
    (onConnect [_ _ channel]
      (let [uid (str (UUID/randomUUID))]
        (swap! clients assoc uid channel)
        (.addCloseTask channel (reify ChannelListener
                                 (handleEvent [_ _] (swap! clients dissoc uid))))
        (.set (.getReceiveSetter channel)
              (proxy [AbstractReceiveListener] []
                (onFullTextMessage [_ ^BufferedTextMessage message]
                  (put-fn (with-meta (edn/read-string (.getData message)) {:sente-uid uid})))))
        (.resumeReceives channel)))))

(defn- start-server
  "Starts Undertow on port, every interface, on threads that keep the process up;
  returns the state with its open clients."
  [{:keys [index-page-fn port]} put-fn]
  (let [clients (atom {})
        server (-> (Undertow/builder)
                   (.addHttpListener (int port) "0.0.0.0")
                   (.setHandler (-> (Handlers/path)
                                    (.addExactPath "/" (page-handler index-page-fn))
                                    (.addExactPath "/chsk" (Handlers/websocket (ws-callback clients put-fn)))))
                   (.build))]
    ;; XNIO's threads are daemons when the thread that makes them is, as core.async's are:
    ;; a thread that is no daemon starts the server, so that it keeps the process up.
    (doto (Thread. #(.start server)) (.setDaemon false) (.start) (.join))
    {:server server :clients clients}))

(defn- relay
  "Writes the message to the client its :sente-uid names, or to every open client."
  [{:keys [msg msg-meta cmp-state]}]
  (let [clients @(:clients @cmp-state)
        uid (:sente-uid msg-meta)]
    (doseq [^WebSocketChannel channel (if uid (keep clients [uid]) (vals clients))]
      (WebSockets/sendText ^String (pr-str msg) channel nil))))

(defn cmp-map
  "The web component's map: its state-fn starts the server."
  [cmp-id {:keys [relay-types] :as opts}]
  {:cmp-id cmp-id
   :state-fn (partial start-server opts)
   :handler-map (zipmap relay-types (repeat relay))})
