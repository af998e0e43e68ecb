(ns example.core-test
  (:require [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [example.index :as index]
            [fendania.systems-toolbox.test-support :refer [recv ws-connect ws-send]])
  (:import [example core]))

(defn- take-through
  "The messages in q up to and with the first for which pred holds."
  [q pred]
  (loop [seen []]
    (let [msg (recv q 7000)]
      (if (or (nil? msg) (pred msg)) (conj seen msg) (recur (conj seen msg))))))

(defn- stats? [msg] (= :stats/jvm (first msg)))

(deftest the-program-answers-the-page-the-pointer-and-stats
  (core/main (into-array String []))
  (let [port (:port index/sente-map)
        page (slurp (str "http://localhost:" port "/"))
        c1 (ws-connect port)
        c2 (ws-connect port)]
    (is (str/includes? page "ws://"))
    (ws-send c1 [:cmd/mouse-pos {:x 10 :y 20}])
    (ws-send c1 [:cmd/mouse-pos {:x 11 :y 21}])
    (is (= [[:cmd/mouse-pos-proc {:x 10 :y 20 :count 1}] [:cmd/mouse-pos-proc {:x 11 :y 21 :count 2}]]
           (remove stats? (take-through (:q c1) #(= 2 (:count (second %)))))))
    (let [stats (last (take-through (:q c1) stats?))
          before (take-through (:q c2) #(= stats %))]
      (is (pos? (:heap-used (second stats))))
      ;; The answers went out before these stats: the second client got none of them.
      (is (= stats (last before)))
      (is (every? stats? before)))))
