// Stand-in for the code-review host's Spring context: the host's beans, and components created with @Autowired fields filled from them.
package com.cenqua.fisheye.config;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class SpringContext {
    private static final DefaultListableBeanFactory factory = new DefaultListableBeanFactory();

    static {
        AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
        autowiring.setBeanFactory(factory);
        factory.addBeanPostProcessor(autowiring);
    }

    public static Object createComponent(Class<?> type) {
        return factory.createBean(type);
    }

    public static void addComponent(String name, Object bean) {
        factory.registerSingleton(name, bean);
    }
}
