/*
 * Builds a short on-screen label from a type code and an amount, and starts it active with zero
 * elapsed time.
 */
package unnamed;

public final class RecoveryHint {
   public String description;
   public int elapsed = 0;
   public boolean active = true;

   public RecoveryHint(int type, int amount) {
      // Types 0, 5, 10 and 15 append the amount; 101 to 103 ignore it; any other type leaves
      // description null.
      switch(type) {
      case 0:
         this.description = "血量恢复" + amount;
         break;
      case 5:
         this.description = "法力恢复" + amount;
         break;
      case 15:
         this.description = "经验x" + amount;
         break;
      case 10:
         this.description = "功德x" + amount;
         break;
      case 101:
         this.description = "无需补血";
         break;
      case 102:
         this.description = "无需补蓝";
         break;
      case 103:
         this.description = "自动补药";
      }

      this.elapsed = 0;
      this.active = true;
   }
}
