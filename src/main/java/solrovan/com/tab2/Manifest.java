package solrovan.com.tab2;

public final class Manifest {
  /**
   * Permission name used by the push SDK. Its suffix is this app's package name.
   */
  public static final class permission {
    /**
     * GetuiSdk使用权限,开发者不用关注
     */
    public static final String tab2 = "getui.permission.GetuiService.solrovan.com.tab2";
  }
}
