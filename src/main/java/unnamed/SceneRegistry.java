package unnamed;

/**
 * 场景列表枚举类
 */
public interface SceneRegistry {
	
	// 输入, 战斗结果, 选项
	public static final String names[] = {
			"input", 
		 	"fightResult", 
		 	"choice", 
	};

}
