/*
 * Generates, during compilation, a source class ContextRegister in package
 * cn.edu.zenberel.yiban.service.context whose static initializer registers a new instance of every
 * type marked with HttpServerContext with InternalServer under the annotation's path. process
 * locates the annotation's TypeElement, creates the output file, seeds the two shared
 * StringBuilder fields with the InternalServer import and the server lookup line, then calls
 * handle for each annotated type, and finally generateJavaFile pours both builders into the class
 * template. handle must therefore run after that seeding and before generateJavaFile. Diagnostics
 * go to the compiler's Messager as notes, warnings or errors.
 */
package cn.edu.zenberel.yiban.service.annotation.processor;

import java.io.IOException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

@SupportedAnnotationTypes("cn.edu.zenberel.yiban.service.annotation.HttpServerContext")
@SupportedSourceVersion(SourceVersion.RELEASE_14)
public class ServerContextProcessor extends AbstractProcessor {

    // VARIABLE
    private static final String CRLF = "\r\n";
    private static final String PACKAGE = "cn.edu.zenberel.yiban.service.context";
    private static final String CLASS_NAME = "ContextRegister";
    /**
     * Per-type import line; for a.b.Foo it yields "import a.b.Foo;" plus CRLF.
     */
    private static final String IMPORT_RAW = "import {name};"+CRLF;
    /**
     * For path "/x" and type Foo this yields a tab-indented server.register("/x", new Foo());
     * line, so each call after the first lines up under the template's own indentation.
     */
    private static final String METHOD_CALL = "\t\tserver.register(\"{path}\", new {simpleName}());"+CRLF;
    private static final String INTERNAL_SERVER_CLASS = "cn.edu.zenberel.yiban.service.InternalServer";
    /**
     * The first call line gets its indentation from the template's two tabs, which is why the
     * seeded server lookup in process carries none of its own.
     */
    private static final String CLASS_FILE_TEMPLATE = "package {package};"+CRLF+"{import}public class {name} {"+CRLF+"\tstatic{"+CRLF+"\t\t{call}\t}"+CRLF+"}";


    /**
     * Shared between process, handle and generateJavaFile; they accumulate across every annotated
     * type before the file is written.
     */
    private StringBuilder importBuilder = new StringBuilder();
    private StringBuilder methodCallBuilder = new StringBuilder();


    /*========INTERNAL METHOD========*/
    /**
     * Generate java class file by template and write it to the given file object
     *
     * @return whether the file was written
     * */
    private boolean generateJavaFile(JavaFileObject javaFileObject){
        note(importBuilder.toString());
        note(methodCallBuilder.toString());
        // All imports and all register calls are substituted at once, so the generated class holds
        // one static block covering every annotated type.
        String result = CLASS_FILE_TEMPLATE.replace("{package}",PACKAGE).replace("{import}",importBuilder.toString()).
                replace("{call}",methodCallBuilder.toString()).replace("{name}",CLASS_NAME);
        try{
            Writer writer = javaFileObject.openWriter();
            writer.write(result);
            writer.flush();
            writer.close();
            return true;
        }catch (IOException e){
            // The failure is reported as compiler errors and false is returned, which process
            // passes on as its own result.
            detailedError(e);
            return false;
        }
    }

    private String getImport(String fullName){
        return IMPORT_RAW.replace("{name}",fullName);
    }

    private String getMethodCall(String path,String simpleName){
        return METHOD_CALL.replace("{path}",path).replace("{simpleName}",simpleName);
    }


    /**
     * Fill variable importBuilder and methodCallBuilder
     * */
    private void handle(Element element,Class<? extends Annotation> clazz) {
        /*
         * fill importBuilder
         * */
        // Assumes the annotated type is top-level; a nested class has a type as its enclosing
        // element and this cast would throw.
        PackageElement packageElement = (PackageElement)element.getEnclosingElement();
        // Used both in the import and as the constructor name in the register call, so the
        // annotated type needs a no-argument constructor the generated class can reach.
        String simpleName = element.getSimpleName().toString();

        String packageName = packageElement.getQualifiedName().toString();
        // A type in the unnamed package has an empty qualified name; it gets neither an import nor
        // a register call.
        if(packageName.equals("")){
            warn(simpleName+" is in default package, skipped for Java is not allow import class in default package.");
            return;
        }
        String fullName = packageName+"."+simpleName;
        importBuilder.append(getImport(fullName));

        /*
         * fill methodCallBuilder
         * */
        Annotation annotation = element.getAnnotation(clazz);
        // getAnnotation returns a runtime proxy; reflection over its public methods is how the
        // path attribute value is read here.
        Method[] methods = annotation.getClass().getMethods();
        for(Method method : methods){
            /*
            * For annotation : HttpServerContext has only one attribute
            * */
            if(method.getName().contains("path")){
                try {
                    Object obj = method.invoke(annotation);
                    assert obj instanceof String;
                    String path = (String) obj;
                    methodCallBuilder.append(getMethodCall(path,simpleName));
                    // Returning after the first matching method keeps exactly one register call
                    // per type; if invocation fails, the error is reported and the loop tries
                    // further matches.
                    return;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    detailedError(e);
                }
            }
        }
    }

    private void error(String message){
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,message);
    }

    private void warn(String message){
        processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING,message);
    }

    private void note(String message){
        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE,message);
    }

    private void detailedError(Exception e){
        error(e.toString());
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for(StackTraceElement stackTraceElement : stackTraceElements){
            error(stackTraceElement.toString());
        }
    }

    /*=======================*/
    public TypeElement fetchType(TypeElement[] typeElements,String name){
        for(TypeElement typeElement:typeElements){
            String qualifiedName = typeElement.getQualifiedName().toString();
            String simpleName = typeElement.getSimpleName().toString();
            note("q="+qualifiedName+",s="+simpleName);
            /*
            * if fullname contains
            * */
            if(qualifiedName.contains(name)){
                // Matching is by substring and the first match wins; with a fully qualified name
                // as input, the qualified-name check is the one that normally hits.
                return typeElement;
            }
            if(simpleName.contains(name)){
                return typeElement;
            }
        }
        return null;
    }

    /**
     * @param annotations: the annotation types to process in this round
     * @param roundEnv: build context
     * */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        try {
            note("Found when build");
            TypeElement[] annotationTypeElements = annotations.toArray(new TypeElement[0]);
            note("Type converted.");
            String[] supportedAnnotationTypes = this.getSupportedAnnotationTypes().toArray(new String[0]);
            note("Support converted");
            // Only one annotation type is declared as supported, so the first entry is the
            // HttpServerContext name.
            String typeName = supportedAnnotationTypes[0];
            note("t="+typeName);

            TypeElement typeElement = fetchType(annotationTypeElements,typeName);
            if(typeElement == null){
                // The annotation does not occur in this round, so no file is created.
                return true;
            }
            // Loads the annotation class by name so handle can ask elements for it; the class must
            // be on the processor's classpath, and a non-annotation type fails asSubclass and
            // lands in the catch below.
            Class<? extends Annotation> annoClass = Class.forName(typeName).asSubclass(Annotation.class);
            Set<? extends Element> setAnnotatedWith = roundEnv.getElementsAnnotatedWith(typeElement);
            note("Fetched target set.");

            String javaFileName = PACKAGE+"."+CLASS_NAME;
            // Creating the same source name twice in one compilation throws, and the catch below
            // turns that into a false return.
            JavaFileObject javaFileObject = processingEnv.getFiler().createSourceFile(javaFileName);
            note("Generated output file for class:"+CLASS_NAME);
            importBuilder.append(getImport(INTERNAL_SERVER_CLASS)).append(CRLF);
            methodCallBuilder.append("InternalServer server = InternalServer.getInstance();").append(CRLF);

            for (Element element : setAnnotatedWith) {
                note(element.getSimpleName().toString());
                handle(element,annoClass);
            }

            // The write result is what process reports to the compiler as its claim on the
            // annotation.
            return generateJavaFile(javaFileObject);

        }catch (Exception e){
            detailedError(e);
            return false;
        }
    }


}
