(ns fendania.systems-toolbox.test-support
  "What the tests share: a probe component and a WebSocket client."
  (:require [clojure.edn :as edn])
  (:import [java.net URI]
           [java.net.http HttpClient WebSocket WebSocket$Listener]
           [java.util.concurrent LinkedBlockingQueue TimeUnit]))

(defn recv
  "The next item in queue q, or nil after ms (2000 by default)."
  ([q] (recv q 2000))
  ([^LinkedBlockingQueue q ms] (.poll q ms TimeUnit/MILLISECONDS)))

(defn probe
  "A component map whose component keeps each message of the given types, with its
  metadata, in queue q."
  [cmp-id q msg-types]
  {:cmp-id cmp-id
   :handler-map (zipmap msg-types (repeat (fn [{:keys [msg]}] (.put ^LinkedBlockingQueue q msg))))})

(defn ws-connect
  "Opens a WebSocket to ws://localhost:port/chsk; returns {:ws :q}, q getting each frame
  read as EDN."
  [port]
  (let [q (LinkedBlockingQueue.)
        listener (reify WebSocket$Listener
                   (onText [_ ws data _]
                     (.put q (edn/read-string (str data)))
                     (.request ws 1)
                     nil))]
    {:q q
     :ws (.join (.buildAsync (.newWebSocketBuilder (HttpClient/newHttpClient))
                             (URI. (str "ws://localhost:" port "/chsk")) listener))}))

(defn ws-send
  "Sends msg to the client's socket as EDN text."
  [{:keys [^WebSocket ws]} msg]
  (.join (.sendText ws (pr-str msg) true)))
