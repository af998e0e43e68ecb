(ns fendania.systems-toolbox.metrics
  "Reads the JVM's figures."
  (:import [java.lang.management ManagementFactory]))

(defn- jvm-stats
  "The running JVM's figures at this moment."
  []
  (let [rt (Runtime/getRuntime)]
    {:heap-used (- (.totalMemory rt) (.freeMemory rt))
     :heap-max (.maxMemory rt)
     :available-cpus (.availableProcessors rt)
     :system-load-avg (.getSystemLoadAverage (ManagementFactory/getOperatingSystemMXBean))
     :uptime (.getUptime (ManagementFactory/getRuntimeMXBean))}))

(defn- get-jvm-stats
  "Puts out the JVM's figures."
  [{:keys [put-fn]}]
  (put-fn [:stats/jvm (jvm-stats)]))

(defn cmp-map
  "The metrics component's map."
  [cmp-id]
  {:cmp-id cmp-id
   :handler-map {:cmd/get-jvm-stats get-jvm-stats}})
