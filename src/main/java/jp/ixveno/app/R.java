package jp.ixveno.app;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131427328;

    public static int data_extraction_rules = 2131427329;

    public static int file_paths = 2131427330;
  }
}
