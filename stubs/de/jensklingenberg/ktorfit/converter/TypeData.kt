// Stand-in for Ktorfit's TypeData (de.jensklingenberg.ktorfit:ktorfit-lib, not served here): a declared return type with its type arguments and nullability.
package de.jensklingenberg.ktorfit.converter

import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KClass

/**
 * This is a plain class here, so two equal types do not compare equal, unlike Ktorfit's data
 * class.
 */
class TypeData(
    val qualifiedName: String,
    val typeArgs: List<TypeData>,
    val typeInfo: TypeInfo,
    val isNullable: Boolean,
) {
    companion object {
        fun createTypeData(qualifiedTypename: String = "", typeInfo: TypeInfo): TypeData {
            val kotlinType = typeInfo.kotlinType
            val typeArgs = kotlinType?.arguments.orEmpty().mapNotNull { projection ->
                val argType = projection.type ?: return@mapNotNull null
                val argClass = argType.classifier as? KClass<*> ?: return@mapNotNull null
                createTypeData(argClass.qualifiedName.orEmpty(), TypeInfo(argClass, argType))
            }
            return TypeData(
                qualifiedTypename.ifEmpty { typeInfo.type.qualifiedName.orEmpty() },
                typeArgs,
                typeInfo,
                kotlinType?.isMarkedNullable ?: false,
            )
        }
    }
}
