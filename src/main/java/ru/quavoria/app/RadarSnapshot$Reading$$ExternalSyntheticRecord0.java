package ru.quavoria.app;

public final class RadarSnapshot$Reading$$ExternalSyntheticRecord0 {
  /**
   * Folds four values into one hash, multiplying by 31 before each; nulls add 0, so start 1 with
   * all nulls gives 923521.
   */
  public static int m(
      int $r8$startHash,
      Object $r8$hashVar0,
      Object $r8$hashVar1,
      Object $r8$hashVar2,
      Object $r8$hashVar3) {
    int $r8$hash = $r8$startHash;
    $r8$hash = $r8$hash * 31 + java.util.Objects.hashCode($r8$hashVar0);
    $r8$hash = $r8$hash * 31 + java.util.Objects.hashCode($r8$hashVar1);
    $r8$hash = $r8$hash * 31 + java.util.Objects.hashCode($r8$hashVar2);
    $r8$hash = $r8$hash * 31 + java.util.Objects.hashCode($r8$hashVar3);
    return $r8$hash;
  }
}
