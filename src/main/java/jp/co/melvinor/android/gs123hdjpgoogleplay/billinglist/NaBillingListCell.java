package jp.co.melvinor.android.gs123hdjpgoogleplay.billinglist;

public class NaBillingListCell {
    String title;
    String value;
    boolean enabled;
 
    /*
     * NaBillingListCellクラスのコンストラクタ
     */
    public NaBillingListCell(String title, String value, boolean enable) {
        this.title = title;
        this.value = value;
        this.enabled = enable;
    }
    
    /*
     * titleを取得する
     * 
     * @return            セル部品タイトル
     */
    public String getTitle() {
        return this.title;
    }
    
    /*
     * valueを取得する
     * 
     * @return            セル部品バリュー
     */
    public String getValue() {
        return this.value;
    }
    
    /*
     * toStringをオーバーライドする
     * 
     * @return            タイトルとバリューを" - " でつないだ文字列
     */
    @Override
    public String toString() {
        return this.title + " - " + this.value;
    }
    
    /*
     * enabledを取得する
     * 
     * @return enabled    true:有効 false:無効
     */
    public boolean getEnabled() {
    	return this.enabled;
    }
    
    /*
     * enabledを設定する
     * 
     * @param boolean     true or false
     */
    public void setEnabled(boolean enable) {
    	this.enabled = enable;
    }
 
}
