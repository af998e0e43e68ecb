(ns fendania.systems-toolbox.component
  "Makes a component: state, handlers, in and out channels."
  (:require [clojure.core.async :as a]))

(defn make-component
  "Makes the component that cmp-map describes and starts the loop that hands
  each message on its in-chan to the handler for its type."
  [{:keys [cmp-id state-fn handler-map]}]
  (let [in-chan (a/chan)
        out-chan (a/chan)
        put-fn #(a/put! out-chan %)
        state-a (atom (if state-fn (state-fn put-fn) {}))]
    (a/go-loop []
      (when-let [[msg-type msg-payload :as msg] (a/<! in-chan)]
        (when-let [handler (get handler-map msg-type)]
          (handler {:msg msg :msg-type msg-type :msg-payload msg-payload :msg-meta (meta msg)
                    :cmp-state state-a :put-fn put-fn}))
        (recur)))
    {:cmp-id cmp-id :in-chan in-chan :out-mult (a/mult out-chan) :state-a state-a :put-fn put-fn}))
