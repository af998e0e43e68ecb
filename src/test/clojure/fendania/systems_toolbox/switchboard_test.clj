(ns fendania.systems-toolbox.switchboard-test
  (:require [clojure.test :refer [deftest is testing]]
            [fendania.systems-toolbox.metrics :as metrics]
            [fendania.systems-toolbox.scheduler :as scheduler]
            [fendania.systems-toolbox.switchboard :as sb]
            [fendania.systems-toolbox.test-support :refer [probe recv]])
  (:import [java.util.concurrent LinkedBlockingQueue]))

(defn- wire
  "Starts a switchboard with cmp-map's component routed to a probe of msg-types, sends it
  msg; returns the probe's queue."
  [cmp-map msg-types msg]
  (let [q (LinkedBlockingQueue.)
        switchboard (sb/component :test/switchboard)]
    (sb/send-mult-cmd switchboard
                      [[:cmd/init-comp cmp-map]
                       [:cmd/init-comp (probe :test/probe q msg-types)]
                       [:cmd/route {:from (:cmp-id cmp-map) :to :test/probe}]
                       [:cmd/send {:to (:cmp-id cmp-map) :msg msg}]])
    q))

(deftest scheduler-puts-out-once-or-again
  (testing "without :repeat, the message comes once"
    (let [q (wire (scheduler/cmp-map :test/scheduler) [:test/tick]
                  [:cmd/schedule-new {:timeout 50 :message [:test/tick] :repeat false}])]
      (is (= [:test/tick] (recv q)))
      (is (nil? (recv q 300)))))
  (testing "with :repeat, it comes again and again"
    (let [q (wire (scheduler/cmp-map :test/scheduler) [:test/tick]
                  [:cmd/schedule-new {:timeout 50 :message [:test/tick] :repeat true}])]
      (is (= (repeat 3 [:test/tick]) (repeatedly 3 #(recv q)))))))

(deftest metrics-reads-the-running-jvm
  (let [q (wire (metrics/cmp-map :test/metrics) [:stats/jvm] [:cmd/get-jvm-stats])
        [msg-type stats] (recv q)]
    (is (= :stats/jvm msg-type))
    (is (pos? (:heap-used stats)))
    (is (= (.availableProcessors (Runtime/getRuntime)) (:available-cpus stats)))
    (is (every? number? (vals (select-keys stats [:heap-max :system-load-avg :uptime]))))))

(deftest a-type-with-no-handler-is-dropped
  (let [q (LinkedBlockingQueue.)
        switchboard (sb/component :test/switchboard)]
    (sb/send-mult-cmd switchboard
                      [[:cmd/init-comp (probe :test/probe q [:test/seen])]
                       [:cmd/send {:to :test/probe :msg [:test/unknown]}]
                       [:cmd/send {:to :test/probe :msg [:test/seen 1]}]])
    (is (= [:test/seen 1] (recv q)))))
