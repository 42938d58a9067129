package cn.torrotec.app.ui.results

class ResultsScreenLambda8(private val index: Int, private val labels: Map<String, String>, private val units: Map<String, String>, private val titles: Map<String, String>, private val notes: Map<String, String>) : Function2<String,String,Unit> {
  /**
   * Only station and label vary per call; index and the four maps stay bound.
   */
  override fun invoke(station: String, label: String) {
    resultsScreenLabels(index, labels, units, titles, notes, station, label)
  }
}
