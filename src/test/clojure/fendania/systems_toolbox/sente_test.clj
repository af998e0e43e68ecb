(ns fendania.systems-toolbox.sente-test
  (:require [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [example.index :as index]
            [fendania.systems-toolbox.sente :as sente]
            [fendania.systems-toolbox.switchboard :as sb]
            [fendania.systems-toolbox.test-support :refer [probe recv ws-connect ws-send]])
  (:import [java.net ServerSocket URI]
           [java.net.http HttpClient HttpRequest HttpResponse$BodyHandlers]
           [java.util.concurrent LinkedBlockingQueue]))

(defn- free-port []
  (with-open [s (ServerSocket. 0)] (.getLocalPort s)))

(deftest page-and-relay
  (let [port (free-port)
        q (LinkedBlockingQueue.)
        switchboard (sb/component :test/switchboard)
        send-ws #(sb/send-mult-cmd switchboard [[:cmd/send {:to :test/ws-cmp :msg %}]])]
    (sb/send-mult-cmd switchboard
                      [[:cmd/init-comp (sente/cmp-map :test/ws-cmp (assoc index/sente-map :port port))]
                       [:cmd/init-comp (probe :test/probe q [:test/hello])]
                       [:cmd/route {:from :test/ws-cmp :to :test/probe}]])
    (let [page (.send (HttpClient/newHttpClient)
                      (.build (HttpRequest/newBuilder (URI. (str "http://localhost:" port "/"))))
                      (HttpResponse$BodyHandlers/ofString))
          c1 (ws-connect port)
          c2 (ws-connect port)]
      (is (= 200 (.statusCode page)))
      (is (str/includes? (.body page) "/chsk"))
      (ws-send c1 [:test/hello 1])
      (let [from1 (recv q)
            from2 (do (ws-send c2 [:test/hello 2]) (recv q))
            uid1 (:sente-uid (meta from1))]
        (is (= [[:test/hello 1] [:test/hello 2]] [from1 from2]))
        (is (and uid1 (:sente-uid (meta from2)) (not= uid1 (:sente-uid (meta from2)))))
        ;; Each socket keeps its order, so the first frame a client gets shows what it missed.
        (send-ws [:test/hello :not-relayed])
        (send-ws (with-meta [:stats/jvm :to-c1] {:sente-uid uid1}))
        (send-ws [:stats/jvm :to-all])
        (is (= [[:stats/jvm :to-c1] [:stats/jvm :to-all]] [(recv (:q c1)) (recv (:q c1))]))
        (is (= [:stats/jvm :to-all] (recv (:q c2))))))))
