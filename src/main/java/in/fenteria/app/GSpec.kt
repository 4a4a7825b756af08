package `in`.fenteria.app

/** Layout spec measured against a reference size of refW × refH. */
class GSpec(
  val refW: Float,
  val refH: Float,
  /** Named single fields. */
  val fields: Map<String, GField>,
  /** Ball boxes; empty when unused. */
  val balls: List<GField> = emptyList(),
  /** Batting table rows, each a list of cell boxes. */
  val batRows: List<List<GField>> = emptyList(),
  /** Bowling table rows, laid out like `batRows`. */
  val bowlRows: List<List<GField>> = emptyList(),
  /** Bottom of the content in reference pixels; 0 when not set. */
  val contentBottomRef: Float = 0f,
)
