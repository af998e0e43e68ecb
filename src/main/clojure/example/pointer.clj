(ns example.pointer
  "Counts the mouse positions that browsers send and answers each.")

(defn- mouse-pos
  "Counts the position and answers it, with the count, to the sender."
  [{:keys [msg-payload msg-meta cmp-state put-fn]}]
  (let [{:keys [count]} (swap! cmp-state update :count inc)]
    (put-fn (with-meta [:cmd/mouse-pos-proc (assoc msg-payload :count count)] msg-meta))))

(defn cmp-map
  "The pointer component's map."
  [cmp-id]
  {:cmp-id cmp-id
   :state-fn (fn [_] {:count 0})
   :handler-map {:cmd/mouse-pos mouse-pos}})
