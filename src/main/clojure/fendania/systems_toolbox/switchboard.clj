(ns fendania.systems-toolbox.switchboard
  "Starts components and routes messages between them."
  (:require [clojure.core.async :as a]
            [fendania.systems-toolbox.component :as comp]))

(defn- init-comp
  "Makes the component that the payload describes and keeps it by its cmp-id."
  [{:keys [msg-payload cmp-state]}]
  (let [cmp (comp/make-component msg-payload)]
    (swap! cmp-state assoc-in [:components (:cmp-id cmp)] cmp)))

(defn- route
  "Taps the out-mult of component :from into the in-chan of component :to."
  [{{:keys [from to]} :msg-payload cmp-state :cmp-state}]
  (let [{:keys [components]} @cmp-state]
    (a/tap (get-in components [from :out-mult]) (get-in components [to :in-chan]))))

(defn- send-msg
  "Puts :msg on the in-chan of component :to."
  [{{:keys [to msg]} :msg-payload cmp-state :cmp-state}]
  (a/put! (get-in @cmp-state [:components to :in-chan]) msg))

(defn component
  "Makes the switchboard component."
  [switchboard-id]
  (comp/make-component {:cmp-id switchboard-id
                        :state-fn (fn [_] {:components {}})
                        :handler-map {:cmd/init-comp init-comp
                                      :cmd/route route
                                      :cmd/send send-msg}}))

(defn send-mult-cmd
  "Sends the commands to the switchboard in order, each once it has taken the one before."
  [switchboard cmds]
  (doseq [cmd cmds]
    (a/>!! (:in-chan switchboard) cmd)))
