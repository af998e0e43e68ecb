(ns fendania.systems-toolbox.scheduler
  "Puts a message out after a time, once or again and again."
  (:require [clojure.core.async :as a]))

(defn- schedule-new
  "Puts :message out after :timeout ms, and again every :timeout ms while :repeat is true."
  [{{ms :timeout message :message again :repeat} :msg-payload put-fn :put-fn}]
  (a/go-loop []
    (a/<! (a/timeout ms))
    (put-fn message)
    (when again (recur))))

(defn cmp-map
  "The scheduler component's map."
  [cmp-id]
  {:cmp-id cmp-id
   :handler-map {:cmd/schedule-new schedule-new}})
