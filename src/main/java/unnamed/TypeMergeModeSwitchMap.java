/*
 * Switch-map table translating each TypeMergeMode ordinal to a case number; any constant not
 * listed maps to 0.
 */
package unnamed;

public final class TypeMergeModeSwitchMap {
    public static final int[] $SwitchMap$unnamed$TypeMergeMode = new int[TypeMergeMode.values().length];

    static {
        $SwitchMap$unnamed$TypeMergeMode[TypeMergeMode.COMMON_SUPER_TYPE.ordinal()] = 1;
        $SwitchMap$unnamed$TypeMergeMode[TypeMergeMode.INTERSECTION_TYPE.ordinal()] = 2;
    }
}
