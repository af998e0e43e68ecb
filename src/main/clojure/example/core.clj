(ns example.core
  "The program: starts the back end."
  (:require [example.index :as index]
            [example.pointer :as pointer]
            [fendania.systems-toolbox.metrics :as metrics]
            [fendania.systems-toolbox.scheduler :as scheduler]
            [fendania.systems-toolbox.sente :as sente]
            [fendania.systems-toolbox.switchboard :as sb]))

(defonce switchboard (sb/component :server/switchboard))

(defn -main
  "Starts the components, routes them, and asks for JVM stats every 5 seconds."
  [& _]
  (sb/send-mult-cmd
    switchboard
    [[:cmd/init-comp (sente/cmp-map :server/ws-cmp index/sente-map)]
     [:cmd/init-comp (pointer/cmp-map :server/ptr-cmp)]
     [:cmd/init-comp (scheduler/cmp-map :server/scheduler-cmp)]
     [:cmd/init-comp (metrics/cmp-map :server/metrics-cmp)]
     [:cmd/route {:from :server/ws-cmp :to :server/ptr-cmp}]
     [:cmd/route {:from :server/ptr-cmp :to :server/ws-cmp}]
     [:cmd/route {:from :server/scheduler-cmp :to :server/metrics-cmp}]
     [:cmd/route {:from :server/metrics-cmp :to :server/ws-cmp}]
     [:cmd/send {:to :server/scheduler-cmp
                 :msg [:cmd/schedule-new {:timeout 5000 :message [:cmd/get-jvm-stats] :repeat true}]}]])
  (println "Listening on port" (:port index/sente-map)))
